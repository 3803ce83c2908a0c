package io.weldaria.softpos.kernelsdk

// Stand-in holder of hidden-string decoder primitives under the JVM name the decoders call; the
// primitives are native, as the other helpers of this kind are (no decoding logic here).
@Suppress("ClassName")
object `InternalReader$spinEmvListener$1` {
    @JvmStatic external fun translateChar(value: Char, key: Int): Char
    @JvmStatic external fun decodeChar(value: Char, key: Int): Char
    @JvmStatic external fun mixChar(value: Char, key: Int): Char
    @JvmStatic external fun mixChar(value: Int, key: Char): Char
    @JvmStatic external fun mixChar(value: Int, key: Int): Char
    @JvmStatic external fun shiftChar(value: Char, key: Int): Char
    @JvmStatic external fun mixSeed(value: Int, key: Char): Char
    @JvmStatic external fun combine(value: Int, key: Int): Char
    @JvmStatic external fun mixChars(value: Int, key: Int): Char
}
