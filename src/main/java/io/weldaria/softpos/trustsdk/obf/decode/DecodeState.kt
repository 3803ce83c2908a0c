package io.weldaria.softpos.trustsdk.obf.decode

/** Loop state of ImportKeyRequest's hidden-string decoder. */
class DecodeState {
    var length: Int = 0
    var index: Int = 0
}
