package io.weldaria.softpos.trustsdk.obf.cipher

import io.weldaria.softpos.reader.obf.a.CharPermutation

/** Loop state of PrefixDecoder's hidden-string decoder. */
class XorDecodeState {
    var index: Int = 0
    var offset: Int = 0

    companion object {
        /** The decoder's first step, the char permutation of [CharPermutation.permuteChars]. */
        @JvmStatic
        fun prepare(mask: Long, input: CharArray, value: Int): CharArray = CharPermutation.permuteChars(mask, input, value)
    }
}
