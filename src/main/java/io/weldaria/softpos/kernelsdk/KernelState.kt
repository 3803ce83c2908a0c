package io.weldaria.softpos.kernelsdk

import io.weldaria.softpos.kernelsdk.utils.KernelError

/** The states a kernel card read reports to its [KernelCallBack]. */
sealed class KernelState {

    /** True for the states after which the reader is closed. */
    open val isFinalState: Boolean = false

    object Waiting : KernelState()

    object Finished : KernelState()

    class Error(val error: KernelError) : KernelState() {
        override val isFinalState: Boolean = true
    }

    /** The card was read and a PIN is wanted; [transactionEnded] ends the kernel transaction. */
    class PinRequested(
        val dataRecord: ByteArray,
        val cvm: String,
        val kernelId: String,
        val transactionEnded: () -> Unit,
    ) : KernelState() {
        override val isFinalState: Boolean = true

        // Primitives of the hidden-string decoders; they live in the kernel's native library.
        companion object {
            @JvmStatic external fun advance(first: Any?, second: Any?)
            @JvmStatic external fun advanceCursor(first: Any?, second: Any?)
            @JvmStatic external fun advanceIndex(first: Any?, second: Any?)
            @JvmStatic external fun advanceMask(first: Any?, second: Any?)
            @JvmStatic external fun applyKey(value: Char, previous: Char): Char
            @JvmStatic external fun chainChar(value: Char, previous: Char): Char
            @JvmStatic external fun combineChar(value: Char, previous: Char): Char
            @JvmStatic external fun combineChars(value: Char, previous: Char): Char
            @JvmStatic external fun combineWithPrevious(value: Char, previous: Char): Char
            @JvmStatic external fun decodeChar(value: Char, previous: Char): Char
            @JvmStatic external fun decodeFlaggedChar(value: Char, previous: Char): Char
            @JvmStatic external fun decodeMarkedChar(value: Char, previous: Char): Char
            @JvmStatic external fun flaggedStep(value: Char, previous: Char): Char
            @JvmStatic external fun mixForward(value: Char, previous: Char): Char
            @JvmStatic external fun unchainMaskedChar(value: Char, previous: Char): Char
        }
    }

    /** The card was read and no PIN is wanted. */
    class ReaderResult(
        val dataRecord: ByteArray,
        val cvm: String,
        val kernelId: String,
        val transactionEnded: () -> Unit,
    ) : KernelState() {
        override val isFinalState: Boolean = true
    }
}
