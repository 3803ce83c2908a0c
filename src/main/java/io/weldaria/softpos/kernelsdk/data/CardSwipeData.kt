/*
 * Builds a readable summary of one card swipe while keeping raw track contents out of it. toString
 * puts each field label, produced by one of two decoding helpers in the companion object, next to
 * that field's value. Track strings go through maskTrack first, so only their lengths show, as
 * asterisks. Both helpers work on a cipher-state object whose index is advanced by external step
 * functions, and they read the companion's fixed keys.
 */
package io.weldaria.softpos.kernelsdk.data

import android.graphics.Color
import android.graphics.PointF
import android.os.Process
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import decoder.cipher.state.ShiftCipherState
import decoder.cipher.state.XorCipherState
import io.weldaria.softpos.kernelsdk.InternalReader
import io.weldaria.softpos.kernelsdk.`InternalReader$spinEmvListener$1`
import io.weldaria.softpos.kernelsdk.SetConfigSteps
import io.weldaria.softpos.kernelsdk.KernelTransactionType
import io.weldaria.softpos.kernelsdk.stepXorState
import kotlin.math.sign

 /**
  * Holds one swipe's three tracks with an error code for each track and a direction; every field
  * except uuid, transactionType and cardType may be null.
  */
 data class CardSwipeData (
     val uuid: String,
     val transactionType: KernelTransactionType,
     val cardType: CardType,
     val track1: String?,
     val track2: String?,
     val track3: String?,
     val track1ErrorCode: Int?,
     val track2ErrorCode: Int?,
     val track3ErrorCode: Int?,
     val swipeDirection: Int?
 ) {
     // The field labels are stored encoded and decoded at runtime.
     override fun toString(): String {
         // Each label's key arguments are computed at call time by adding platform-call results to
         // fixed bases, so the label text depends on what those calls return.
         val sb = StringBuilder()
         sb.append(decryptStringShift(8 - KeyEvent.normalizeMetaState(0), Process.getElapsedCpuTime().sign + 18, "", false, Process.getElapsedCpuTime().sign + 143).intern()).append(uuid)
         sb.append(decryptStringXor("", TextUtils.getTrimmedLength("") + 41299).intern()).append(transactionType)
         sb.append(decryptStringXor("", KeyEvent.keyCodeFromString("") + 431).intern()).append(cardType)
         // A null track yields null from maskTrack, and StringBuilder appends that as the text
         // null.
         sb.append(decryptStringXor("", (ViewConfiguration.getWindowTouchSlop() shr 8) + 6389).intern()).append(maskTrack(track1))
         sb.append(decryptStringXor("", (ViewConfiguration.getJumpTapTimeout() shr 16) + 13187).intern()).append(maskTrack(track2))
         val length = PointF.length(0.0f, 0.0f)
         sb.append(decryptStringXor("", 18413 - (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1)).intern()).append(maskTrack(track3))
         // Error codes and the direction are appended unmasked; nulls print as null.
         sb.append(decryptStringShift(Color.blue(0) + 16, View.MeasureSpec.getMode(0) + 18, "", true, (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 139).intern()).append(track1ErrorCode)
         sb.append(decryptStringShift(17 - (Process.myTid() shr 22), ViewConfiguration.getGlobalActionKeyTimeout().sign + 17, "", false, 139 - View.MeasureSpec.getSize(0)).intern()).append(track2ErrorCode)
         sb.append(decryptStringShift(11 - ViewConfiguration.getZoomControlsTimeout().sign, 18 - (ViewConfiguration.getFadingEdgeLength() shr 16), "", true, (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 139).intern()).append(track3ErrorCode)
         // The closing parenthesis is appended last and ends the summary.
         sb.append(decryptStringShift(Color.argb(0, 0, 0, 0) + 2, 17 - Color.blue(0), "", false, MotionEvent.axisFromString("") + 145).intern()).append(swipeDirection).append(')')
         return sb.toString()
     }

     companion object {
         private const val xorKey: kotlin.Long = 705077078597189157L

         // Track contents are never rendered as text; only their length is shown.
         private fun maskTrack(track: kotlin.String?): kotlin.String? = track?.let { "*".repeat(it.length) }

         // Decodes each character through the reader's transform, then XORs with a fixed key.
         private fun decryptStringXor(encoded: kotlin.String, key: kotlin.Int): kotlin.String {
             val charArray = encoded.toCharArray()
             val state = XorCipherState()
             state.key = key
             val decoded = kotlin.LongArray(charArray.size)
             state.index = 0
             // This loop ends only if stepXorState advances state.index; transformChar receives
             // the same state object as both of its arguments.
             while (state.index < charArray.size) {
                 decoded[state.index] = InternalReader.transformChar(charArray[state.index], state, state) xor
                     (xorKey xor -0x3db18b176f1f0689)
                 stepXorState(state, state)
             }
             val result = CharArray(charArray.size)
             state.index = 0
             while (state.index < charArray.size) {
                 // Converting the Long through Int to Char keeps only the low 16 bits of each
                 // decoded value.
                 result[state.index] = decoded[state.index].toInt().toChar()
                 stepXorState(state, state)
             }
             return result.concatToString()
         }

         // Shifts and mixes each character, then optionally rotates and reverses the result.
         private fun decryptStringShift(
             offset: kotlin.Int,
             shift: kotlin.Int,
             encoded: kotlin.String,
             reverse: kotlin.Boolean,
             xor: kotlin.Int,
         ): kotlin.String {
             val charArray = encoded.toCharArray()
             val state = ShiftCipherState()
             // The output length is shift, not the encoded length, so encoded must hold at least
             // shift characters.
             var translated = CharArray(shift)
             state.index = 0
             while (state.index < shift) {
                 state.currentChar = charArray[state.index]
                 // Adding the Int to the Char moves the character code by xor, and then mixChar
                 // combines the result with shiftKey.
                 translated[state.index] = state.currentChar + xor
                 val index = state.index
                 translated[index] = `InternalReader$spinEmvListener$1`.mixChar(translated[index], shiftKey)
                 SetConfigSteps.stepShiftState(state, state)
             }
             // Rotates left by offset: with shift 5 and offset 2, the first copy moves a and b to
             // the end and the second moves c, d and e to the front, so abcde becomes cdeab. An
             // offset larger than shift makes copyInto throw.
             if (offset > 0) {
                 state.rotation = offset
                 val shifted = CharArray(shift)
                 translated.copyInto(shifted, 0, 0, shift)
                 shifted.copyInto(translated, shift - state.rotation, 0, state.rotation)
                 shifted.copyInto(translated, 0, state.rotation, shift)
             }
             // Reversal runs after rotation, so cdeab becomes baedc.
             if (reverse) {
                 val reversed = CharArray(shift)
                 state.index = 0
                 while (state.index < shift) {
                     reversed[state.index] = translated[shift - state.index - 1]
                     SetConfigSteps.stepShiftState(state, state)
                 }
                 translated = reversed
             }
             return translated.concatToString()
         }

         /**
          * Companion initialization sets this value before any helper can run, even though it is
          * declared after them, and every mixChar call uses it.
          */
         private val shiftKey: kotlin.Int = 1954096688
     }
}
