package io.weldaria.softpos.kernelsdk

// Native steps of the hidden-string decoders. The decoders name them by the JVM name of an
// anonymous class in KernelSDKDelegate.setConfig, which can hold no static members, so callers name
// them here instead (no decoding logic here).
object SetConfigSteps {
    @JvmStatic external fun advance(first: Any?, second: Any?)
    @JvmStatic external fun step(first: Any?, second: Any?)
    @JvmStatic external fun stepShiftState(first: Any?, second: Any?)
}
