package io.weldaria.softpos.trustsdk.obf.cipher

/** Loop state of PrefixDecoder's table decoder. */
class ShuffleDecodeState {
    var index: Int = 0
    var current: Char = '\u0000'
}
