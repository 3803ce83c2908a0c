package io.weldaria.softpos.trustsdk.obf.cipher

/** Loop state of OnFailureRace's pair decoder: the pair's char codes and their rows and columns in the table. */
@Suppress("ClassName")
class getSecurityOk {
    var index: Int = 0
    var first: Int = 0
    var second: Int = 0
    var col1: Int = 0
    var col2: Int = 0
    var row1: Int = 0
    var row2: Int = 0
}
