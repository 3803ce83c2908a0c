package io.weldaria.softpos.kernelsdk

// The JVM name the decoders call for the Sentry 8 client's native steps; that client is
// WordTransform, so these forward to it.
@Suppress("ClassName")
object `KernelCrashReporting$createSentry8$1` {
    @JvmStatic fun decodeWord(value: Int): Int = WordTransform.n(value)
    @JvmStatic fun unmaskWord(value: Int): Int = WordTransform.n(value)
    @JvmStatic fun toCode(value: Char): Long = WordTransform.t(value.code)
}
