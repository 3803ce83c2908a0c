package io.weldaria.softpos.trustsdk.obf.cipher

/** Loop state of SuspendReflectiveCall's pair decoder: the pair and their rows and columns in the table. */
class CipherState {
    var index: Int = 0
    var first: Char = '\u0000'
    var second: Char = '\u0000'
    var firstColumn: Int = 0
    var secondColumn: Int = 0
    var firstRow: Int = 0
    var secondRow: Int = 0
}
