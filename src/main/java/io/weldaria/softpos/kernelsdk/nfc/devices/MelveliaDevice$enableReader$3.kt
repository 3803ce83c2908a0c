package io.weldaria.softpos.kernelsdk.nfc.devices

// The JVM name the decoders call for the MSR listener's native step; that listener is ByteDecoder
// (passed third in MelveliaDevice.activate2), so these forward to it.
@Suppress("ClassName")
object `MelveliaDevice$enableReader$3` {
    @JvmStatic fun decodeChar(value: Int, position: Int, key: Long): Char = ByteDecoder.decodeChar(value, position, key)
    @JvmStatic fun unmaskChar(value: Int, position: Int, key: Long): Char = ByteDecoder.decodeChar(value, position, key)
    @JvmStatic fun unscramble(value: Int, position: Int, key: Long): Char = ByteDecoder.decodeChar(value, position, key)
}
