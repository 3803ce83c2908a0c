package io.weldaria.softpos.trustsdk.obf.cipher

/** Loop state of OnFailure's member-name decoder (a state holder despite its name). */
class ImportKeyCallBack {
    var index: Int = 0
    var current: Int = 0
    var rotation: Int = 0
}
