/*
 * Reports kernel configuration either as a bare success or as a failure carrying a KernelError.
 * Failure compares and hashes by its error alone. Its toString text is a prefix built at run time,
 * then the error, then a closing parenthesis. The prefix comes from a companion routine that maps
 * each character through a native call, then can rotate the buffer left and reverse it.
 */
package io.weldaria.softpos.kernelsdk

import android.graphics.Color
import android.view.MotionEvent
import android.view.ViewConfiguration
import decoder.support.state.RotationState
import io.weldaria.softpos.kernelsdk.utils.KernelError

sealed class KernelConfigResult {
    object Success : KernelConfigResult()

    
    data class Failure(val error: KernelError) : KernelConfigResult() {
    
            companion object {
                init {
                    System.loadLibrary("")
                }

                @JvmStatic
                external fun C(o: Any?): Int

                // The decoders call the native step above under these names.
                @JvmStatic fun nextWriteIndex(o: Any?): Int = C(o)
                @JvmStatic fun secondIndex(o: Any?): Int = C(o)
                @JvmStatic fun targetIndex(o: Any?): Int = C(o)
                @JvmStatic fun writeIndex(o: Any?): Int = C(o)
                @JvmStatic fun advanceKeyB(o: Any?): Int = C(o)

                // Key passed to the native character transform in decodeString
                private var seed = 1954096776

                // Decodes an obfuscated string literal into out[0]
                private fun decodeString(rotation: Int, length: Int, input: String, toggle: Boolean, shift: Int, out: Array<Any?>) {
                    // The input must hold at least length characters, because every index below
                    // length is read.
                    val s = input.toCharArray()

                    val state = RotationState()
                    var buffer = CharArray(length)

                    state.index = 0
                    // Each character is shifted up by shift and then passed with seed to the
                    // native call. The loop can end only through the step helper call, since
                    // nothing else here changes state.index.
                    while (state.index < length) {
                        state.current = s[state.index]

                        buffer[state.index] = state.current + shift
                        buffer[state.index] = SpinEmvListener.l(buffer[state.index].code, seed)
                        SetConfigSteps.advance(state, state)
                    }

                    // A positive rotation turns the buffer left by that many places and must not
                    // be larger than length. For example, with length 5 and rotation 2, abcde
                    // becomes cdeab.
                    if (rotation > 0) {
                        state.rotation = rotation
                        val temp = CharArray(length)
                        System.arraycopy(buffer, 0, temp, 0, length)

                        System.arraycopy(temp, 0, buffer, length - state.rotation, state.rotation)
                        System.arraycopy(temp, state.rotation, buffer, 0, length - state.rotation)
                    }

                    // When toggle is set, the rotated result is reversed, so cdeab becomes baedc.
                    if (toggle) {
                        val temp2 = CharArray(length)
                        state.index = 0
                        while (state.index < length) {
                            temp2[state.index] = buffer[length - state.index - 1]
                            SetConfigSteps.advance(state, state)
                        }
                        buffer = temp2
                    }

                    out[0] = String(buffer)
                }

            }

    
    
            
            /**
             * Equality depends only on the error, which keeps it consistent with hashCode below.
             */
            override fun equals(other: Any?): Boolean {
               
                if (this === other) {
                    return true
                }
            
                if (other !is Failure) {
                    
                    return false
                }
                if (error != other.error) {
        
                    return false
                }
                return true
            }
        
        override fun hashCode(): Int {
        
            return error.hashCode()
        }

        
        override fun toString(): String {
            val builder = StringBuilder()
            // Color.alpha(0) is 0, so the rotation here is 13. Toggle is false, so the text is not
            // reversed.
            val rotation = Color.alpha(0) + 13
            val length = MotionEvent.axisFromString("") + 15
            val shift = 234 - (ViewConfiguration.getTapTimeout() shr 16)
            val out = arrayOfNulls<Any>(1)
            decodeString(rotation, length, "", false, shift, out)
            // The decoded prefix is interned before the error and the closing parenthesis are
            // appended.
            val s = builder.append((out[0] as String).intern()).append(error).append(')').toString()

            return s
        }
    }
}
