/*
 * KernelUiMessage holds one UI message in three languages plus a hold time. Its toString joins
 * each field with a label that is not stored as plain text but recovered at call time. Each label
 * comes from decryptBlocks, which unpacks int words into a 64-bit block, runs 16 rounds keyed by
 * cipherKey, then trims the result to a given length and interns it.
 */
package io.weldaria.softpos.kernelsdk

import d.b.a.InternalReaderonCardDataRetrieved1 as BlockCipherState
import io.weldaria.softpos.kernelsdk.nfc.devices.`DspreadDevice$posServiceListener$1`
import io.weldaria.spin.TransactionSequenceCounter

data class KernelUiMessage(
    val messageAr: String,
    val messageEn: String,
    val messageTr: String,
    val holdTime: Long = 0L
) {

    override fun toString(): String {
        val builder = StringBuilder()
        // The label comes back through a one-slot array because decryptBlocks returns nothing; the
        // String cast holds because decryptBlocks stores a String in slot 0 before it returns.
        val beforeAr = arrayOfNulls<Any>(1)
        // Fourteen words decode to 28 chars, and the length 26 keeps only the first 26 of them.
        decryptBlocks(
            intArrayOf(
                1243326280, -395021973, -338444052, 1163580458, 484901711, 139571921, -1723486555,
                -2120360302, 463172704, -937500296, 631745559, -1807991601, 2114450314, -1455111848
            ),
            26,
            beforeAr
        )
        builder.append((beforeAr[0] as String).intern()).append(messageAr)
        val beforeEn = arrayOfNulls<Any>(1)
        decryptBlocks(
            intArrayOf(1001225357, 1521895707, 1944632159, 1057283730, 1533954966, 1320940980),
            12,
            beforeEn
        )
        builder.append((beforeEn[0] as String).intern()).append(messageEn)
        val beforeTr = arrayOfNulls<Any>(1)
        decryptBlocks(
            intArrayOf(1001225357, 1521895707, 1944632159, 1057283730, 408007822, -810771785),
            12,
            beforeTr
        )
        builder.append((beforeTr[0] as String).intern()).append(messageTr)
        val beforeHoldTime = arrayOfNulls<Any>(1)
        decryptBlocks(
            intArrayOf(-1216818249, -1902730940, -457130416, -1267486227, -634340699, -623017256),
            11,
            beforeHoldTime
        )
        // holdTime is appended as a number, and the closing parenthesis ends the string after it.
        return builder.append((beforeHoldTime[0] as String).intern()).append(holdTime).append(')').toString()
    }

    companion object {
        // 18 key words: one per round (16) plus two for the final output step.
        private val cipherKey: IntArray = IntArray(18)

        // Decrypts block-encrypted text and stores its first len chars in outputHolder[0].
        private fun decryptBlocks(src: IntArray, len: Int, outputHolder: Array<Any?>) {
            val expr = BlockCipherState()
            val blockChars = CharArray(4)
            // Every int carries two 16-bit chars, so the output needs twice as many chars as src
            // has words. src must have an even size, because each block reads two words.
            val dst = CharArray(src.size * 2)

            val key = cipherKey

            val key3 = key.size
            val key4 = key3
            val key6 = IntArray(key4)

            for (i in 0..key3 - 1) {
                key6[i] = `KernelCrashReporting$createSentry8$1`.decodeWord(key[i])
            }
            val key5 = key6
            val key8 = key5.size
            // keyWords holds each cipherKey word passed through decodeWord, in the same order, and
            // the rounds read it by index 0 to 17.
            val keyWords = IntArray(key8)
            val rawKey = cipherKey
            val key2 = IntArray(rawKey.size)
            for (i in 0..rawKey.size - 1) {
                key2[i] = `KernelCrashReporting$createSentry8$1`.decodeWord(rawKey[i])
            }
            System.arraycopy(key2, 0, keyWords, 0, key8)

            expr.thirdState = 0
            // thirdState indexes src in words. The body reads two words per block but never
            // advances thirdState itself, so the loop's progress rests on the calls that receive
            // expr.
            while (expr.thirdState < src.size) {
                // shr keeps the sign, but toChar keeps only the low 16 bits, so each word splits
                // into its high and low halves; for example, 0x00410042 gives chars 0x41 then
                // 0x42.
                blockChars[0] = (src[expr.thirdState] shr 16).toChar()
                blockChars[1] = (src[expr.thirdState]).toChar()
                blockChars[2] = (src[expr.thirdState + 1] shr 16).toChar()
                blockChars[3] = (src[expr.thirdState + 1]).toChar()

                // Recombining the two chars rebuilds each word's 32 bits exactly, which gives the
                // left and right halves of the block.
                expr.firstState = (blockChars[0].code shl 16) + blockChars[1].code
                expr.secondState = (blockChars[2].code shl 16) + blockChars[3].code

                InternalReverse@ run { BlockCipherState.reverseWords(keyWords) }

                // 16 Feistel rounds over the two halves of the block.
                var keyIndex = 0
                for (round in 0..16 - 1) {
                    // Each round XORs the left half with the next key word in turn, keyWords[0]
                    // through keyWords[15].
                    val mixed = expr.firstState xor keyWords[keyIndex]
                    expr.firstState = mixed
                    var roundOutput = `DspreadDevice$posServiceListener$1`.roundFunction(
                        expr,
                        BlockCipherState.substituteWord(mixed),
                        expr,
                        expr
                    )
                    // The halves swap: the old right half moves left, and the round output becomes
                    // the new right half.
                    expr.firstState = expr.secondState
                    expr.secondState = roundOutput
                    keyIndex++
                }

                // This swap cancels the swap made by the last round, before the two final key
                // words are applied.
                val temp = expr.firstState
                expr.firstState = expr.secondState
                expr.secondState = temp

                expr.secondState = expr.secondState xor keyWords[16]
                expr.firstState = expr.firstState xor keyWords[17]

                blockChars[0] = (expr.firstState ushr 16).toChar()
                blockChars[1] = expr.firstState.toChar()
                blockChars[2] = (expr.secondState ushr 16).toChar()
                blockChars[3] = expr.secondState.toChar()

                // This is the second reversal for the block, matching the one made before the
                // rounds.
                BlockCipherState.reverseWords(keyWords)

                // Each block fills four chars starting at twice its word index, because each word
                // decodes to two chars.
                dst[expr.thirdState * 2] = blockChars[0]
                dst[expr.thirdState * 2 + 1] = blockChars[1]
                dst[expr.thirdState * 2 + 2] = blockChars[2]
                dst[expr.thirdState * 2 + 3] = blockChars[3]

                TransactionSequenceCounter.nextBlock(expr, expr)
            }

            // Only the first len chars are kept, so len must not exceed twice src.size.
            val byteStr = String(dst, 0, len)
            outputHolder[0] = byteStr
        }

    }

}
