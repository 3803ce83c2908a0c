/*
 * Describes why a kernel card read failed as a sealed set of errors, so a when over them can be
 * exhaustive. Three cases are singletons with fixed messages; InternalError and
 * UnSupportedTransactionTypeError take theirs from the caller, possibly null. The companion only
 * declares external functions.
 */
package io.weldaria.softpos.kernelsdk.utils

/** Why a kernel card read failed. */
sealed class KernelError(val message: String?) {

    object SpinInitializingError : KernelError("EMV kernel is not initialised")

    object CardNotReadyError : KernelError("Card reader is busy")

    object UnsupportedNfcDeviceError : KernelError("No supported NFC reader on this device")

    class InternalError(message: String?) : KernelError(message)

    class UnSupportedTransactionTypeError(message: String?) : KernelError(message)

    // Primitives of the hidden-string decoders; they live in the kernel's native library.
    companion object {
        /**
         * Being external, these throw UnsatisfiedLinkError if called before the library holding
         * them is loaded.
         */
        @JvmStatic external fun decodeByte(value: Byte): Byte
        @JvmStatic external fun unmaskByte(value: Byte): Byte
        @JvmStatic external fun shiftValue(value: Byte): Byte
        @JvmStatic external fun transformByte(value: Byte): Byte
        @JvmStatic external fun firstIndex(state: Any?): Int
        @JvmStatic external fun nextReadIndex(state: Any?): Int
        @JvmStatic external fun readIndex(state: Any?): Int
        @JvmStatic external fun sourceIndex(state: Any?): Int
        @JvmStatic external fun advanceKeyA(state: Any?): Int
    }
}
