/*
 * Handles SPIN EMV kernel messages and user-action requests for an InternalReader and writes the
 * results back into that reader's flags and callback. onMessage raises the reading flag for
 * certain outcome sets and then passes every message to the reader through
 * InternalReader.dispatch. onUserAction logs the request, answers PIN requests, and uses a
 * companion routine that rebuilds text by pairwise grid substitution followed by an XOR.
 */
package io.weldaria.softpos.kernelsdk

import android.graphics.Color
import android.os.Process
import android.view.MotionEvent
import decoder.support.state.DigraphState
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.SpinEMVMessageListener
import io.weldaria.spin.msg.SpinEMVActionType
import io.weldaria.spin.msg.SpinEMVMessage
import io.weldaria.spin.msg.SpinEMVMessageID
import io.weldaria.spin.msg.SpinEMVOutcomeSet
import io.weldaria.spin.msg.SpinEMVUIAction
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

class SpinEmvListener internal constructor(
            private val reader: InternalReader,
        ) : SpinEMVMessageListener {
            companion object {
        init {
            System.loadLibrary("")
        }

        // Lookup grid used by decodeString
        private val keyTable: CharArray = charArrayOf(


        )

        // Encoded grid dimension used by decodeString
        private val padChar: Char = '\u63df'

                @JvmStatic
                external fun H(a: Int, b: Int): Char

                @JvmStatic
                external fun l(a: Int, b: Int): Char

               } override fun onMessage(msg: SpinEMVMessage) {

                          // Only outcome sets can change the reading flag here. The IDs try again,
                          // try another interface, end application and not applicable, or a null
                          // ID, set it to true. Any other outcome ID leaves it as it was.
                          if (msg is SpinEMVOutcomeSet) {

                   if (msg.messageID == SpinEMVMessageID.SP_MSG_OUTCOME_TRY_AGAIN ||
                       (msg as? SpinEMVMessage)?.messageID
                       == SpinEMVMessageID.SP_MSG_OUTCOME_TRY_ANOTHER_INTERFACE ||
                       (msg as? SpinEMVMessage)?.messageID
                       == SpinEMVMessageID.SP_MSG_OUTCOME_END_APPLICATION
                   ) {
                       InternalReader.getReadingFlag(reader).set(true)
                   } else if ((msg as? SpinEMVMessage)?.messageID == SpinEMVMessageID.SP_MSG_OUTCOME_NOT_APPLICABLE ||
                       (msg as? SpinEMVMessage)?.messageID
                       == null
                   ) {
                       InternalReader.getReadingFlag(reader).set(true)
                   }

                               }

                   // Hands the message on to the reader through its selector-based call
                   val args = arrayOf<Any>(reader, msg)
                   // The timing, pid and memory figures go in as extra dispatch arguments. The
                   // result must be a Job, or the cast throws ClassCastException.
                   val startTime = Process.getStartElapsedRealtime().toInt()
                   val pid = Process.myPid()
                   val totalMemory = Runtime.getRuntime().totalMemory().toInt()
                   InternalReader.dispatch(Process.getElapsedCpuTime().toInt(), args, 1226906513, startTime,
                       pid, -1226906504, totalMemory) as Job
        }

        override fun onUserAction(event: SpinEMVUIAction?): ByteArray {
            // The log line is a decoded prefix followed by the event dump, or the text null when
            // the event is null.
            val builder = StringBuilder()
            val length = 35 - MotionEvent.axisFromString("")
            val shift = (Color.red(0) + 86).toByte()
            val out = arrayOfNulls<Any>(1)
            decodeString("", length, shift, out)
            val prefix = builder.append((out[0] as String).intern())
            KernelLogger.error(prefix.append(event?.dump()).toString())
            // A null event or any unlisted action type falls through to the empty array at the
            // end.
            when (event?.type) {
                SpinEMVActionType.SP_MSG_ACTION_ENTER_ONLINE_PIN -> {
                    // An online PIN is not collected here. The reader's message-ready flag is
                    // raised and eight zero bytes are returned.
                    InternalReader.getMessageSetReady(reader).set(true)
                    return ByteArray(8)
                }

                SpinEMVActionType.SP_MSG_ACTION_ENTER_OFFLINE_PIN -> {
                    val pinBlock = InternalReader.getCallBack(reader).collectOfflinePin()
                    // An empty offline PIN block makes this dispatch return an AtomicBoolean,
                    // which is set to true. The empty block is still returned to the kernel.
                    if(pinBlock.isEmpty()){
                        val args = arrayOf<Any>(reader)
                        val freeMemory = Runtime.getRuntime().freeMemory().toInt()
                        val startUptime = Process.getStartUptimeMillis().toInt()
                        val cpuTime = Process.getElapsedCpuTime().toInt()
                        (InternalReader.dispatch(Process.getElapsedCpuTime().toInt(), args,
                            -1227711255, freeMemory, startUptime, 1227711261, cpuTime) as AtomicBoolean).set(true)
                    }
                    return pinBlock
                }

                else -> {}
            }
            return byteArrayOf()
        }

        // Decodes an obfuscated string literal into out[0]
        private fun decodeString(input: String, length: Int, shift: Byte, out: Array<Any?>) {
            val s = input.toCharArray()
            val state = DigraphState()

            // The grid is rebuilt on every call by mapping each key character, and padChar is
            // mapped the same way into size, the grid's side length. Every row * size + column
            // index below must fall inside table.
            val table = CharArray(keyTable.size)
            for (k in keyTable.indices) {
                table[k] = KernelTransactionData.mapTableChar(keyTable[k])
            }
            val size = KernelTransactionData.mapTableChar(padChar)

            val changed = CharArray(length)
            val pairsEnd: Int
            // With an odd length, the last character has no partner and is only shifted down. For
            // example, with length 7, index 6 is handled here and the pairs cover indices 0 to 5.
            if (length % 2 != 0) {
                pairsEnd = length - 1
                changed[pairsEnd] = s[pairsEnd] - shift.toInt()
            } else {
                pairsEnd = length
            }

            if (pairsEnd > 1) {
                state.index = 0
                while (state.index < pairsEnd) {
                    state.first = s[state.index]
                    state.second = s[state.index + 1]
                    // A pair of identical characters skips the grid, and both are just shifted
                    // down.
                    if (state.first == state.second) {
                        changed[state.index] = state.first - shift.toInt()
                        changed[state.index + 1] = state.second - shift.toInt()
                    } else if (KernelSDK.Builder.locateFirstColumn(state, state, size, state, state, size, state, state,
                            size, state, state, size, state) == state.secondColumn) {
                        val firstIndex = CardListenerSteps.shiftRows(state, state, size, size, state, state,
                            size, size, state, size, state)
                        val secondIndex = state.secondRow * size.code + state.secondColumn
                        changed[state.index] = table[firstIndex]
                        changed[state.index + 1] = table[secondIndex]
                    } else if (state.firstRow == state.secondRow) {
                        // When both characters share a row, each column moves one step left with
                        // wrap-around; adding size - 1 keeps the value non-negative. With size 5,
                        // column 0 becomes 4 and column 3 becomes 2.
                        state.firstColumn = (state.firstColumn + size.code - 1) % size.code
                        state.secondColumn = (state.secondColumn + size.code - 1) % size.code
                        val firstIndex = state.firstRow * size.code + state.firstColumn
                        val secondIndex = state.secondRow * size.code + state.secondColumn
                        changed[state.index] = table[firstIndex]
                        changed[state.index + 1] = table[secondIndex]
                    } else {
                        // When row and column both differ, the characters swap columns and keep
                        // their rows, so (1,2) and (3,4) become (1,4) and (3,2).
                        val firstIndex = state.firstRow * size.code + state.secondColumn
                        val secondIndex = state.secondRow * size.code + state.firstColumn
                        changed[state.index] = table[firstIndex]
                        changed[state.index + 1] = table[secondIndex]
                    }
                    state.index += 2
                }
            }

            // The XOR runs over every position, including the odd tail and equal pairs, after all
            // substitution is done.
            for (k in 0 until length) {
                changed[k] = (changed[k].code xor 0x359a).toChar()
            }

            out[0] = String(changed)
        }

    }
