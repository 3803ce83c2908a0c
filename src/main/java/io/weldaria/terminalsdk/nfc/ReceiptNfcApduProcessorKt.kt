/*
 * Byte and hex helpers that the APDU processor uses for its constants, log lines and status
 * checks.
 */
@file:JvmName("ReceiptNfcApduProcessorKt")

package io.weldaria.terminalsdk.nfc

fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "Hex string must have even length" }
    // Each pair of hex digits becomes one byte, so "0A1F" gives 0x0A, 0x1F; a non-hex pair throws
    // from toInt.
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}

internal fun hex(byte: Byte): String = "".format(unsigned(byte))

internal fun ByteArray.toHexLog(): String = joinToString(separator = "") { hex(it) }

/**
 * Masks off sign extension, so byte -1 gives 255.
 */
fun unsigned(byte: Byte): Int = byte.toInt() and 0xFF

fun ByteArray.endsWith(suffix: ByteArray): Boolean {
    if (size < suffix.size) return false
    return suffix.indices.all { index ->
        this[size - suffix.size + index] == suffix[index]
    }
}
