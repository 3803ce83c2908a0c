package io.weldaria.softpos.kernelsdk

// Native steps of the hidden-string decoders (the same shape as VasReader.cardListener.o). The
// decoders name them by that anonymous listener's JVM name, which can hold no static members, so
// callers reach them here instead (no decoding logic here).
object CardListenerSteps {
    @JvmStatic external fun shiftRows(a: Any?, b: Any?, c: Char, d: Char, e: Any?, f: Any?, g: Char, h: Char, i: Any?, j: Char, k: Any?): Int
    @JvmStatic external fun sameColumnIndex(a: Any?, b: Any?, c: Char, d: Char, e: Any?, f: Any?, g: Char, h: Char, i: Any?, j: Char, k: Any?): Int
    @JvmStatic external fun pairIndex(a: Any?, b: Any?, c: Char, d: Char, e: Any?, f: Any?, g: Char, h: Char, i: Any?, j: Char, k: Any?): Int
}
