package io.weldaria.softpos.trustsdk.obf.text

/** Loop state of TrustEncryptedData's hidden-string decoder. */
class DecodeState {
    var index: Int = 0
    var current: Char = '\u0000'
    var previous: Char = '\u0000'
    var counter: Int = 0
}
