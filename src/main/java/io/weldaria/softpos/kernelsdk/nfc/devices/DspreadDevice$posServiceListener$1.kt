package io.weldaria.softpos.kernelsdk.nfc.devices

// The JVM name the decoders call for the QPOS listener's native step; that listener is
// DspreadDevice.RoundFunction (posServiceListener), so these forward to it.
@Suppress("ClassName")
object `DspreadDevice$posServiceListener$1` {
    @JvmStatic fun roundFunction(state: Any?, value: Int, second: Any?, third: Any?): Int = DspreadDevice.RoundFunction.p(state, value, second, third)
    @JvmStatic fun mixRound(state: Any?, value: Int, second: Any?, third: Any?): Int = DspreadDevice.RoundFunction.p(state, value, second, third)
}
