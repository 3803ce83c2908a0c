package io.weldaria.softpos.kernelsdk.nfc.devices

// The decoders name the pay-SDK connect callback's native step by the JVM name of
// SunmiPayDevice.connectCallback; that callback's step lives in ChunkAppender, so these forward to
// it. Callers reach this object instead.
object ConnectCallbackSteps {
    @JvmStatic fun prepareFirstChar(state: Any?, seed: Int, key: Int, output: Any?): Any? = ChunkAppender.f(state, seed, key, output)
    @JvmStatic fun startDecode(state: Any?, seed: Int, key: Int, output: Any?): Any? = ChunkAppender.f(state, seed, key, output)
    @JvmStatic fun beginDecode(state: Any?, seed: Int, key: Int, output: Any?): Any? = ChunkAppender.f(state, seed, key, output)
}
