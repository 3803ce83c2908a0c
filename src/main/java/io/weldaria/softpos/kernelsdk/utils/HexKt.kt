/*
 * Converts between byte arrays and hexadecimal text, as String or StringBuilder, using a digit
 * table built once at load time by decodeTableString. decodeTableString unmasks the shared
 * charTable and slices a range from it. It can then chain each character with the one before it
 * according to per-position flags, and finally rotates, reverses and shifts the slice. The String
 * parser uses Character.digit, while the StringBuilder parser uses hexToValue, which throws on any
 * character outside 0-9, a-f and A-F.
 */
package io.weldaria.softpos.kernelsdk.utils

import io.weldaria.softpos.kernelsdk.KernelState
import io.weldaria.softpos.kernelsdk.VasMerchant
import io.weldaria.spin.TransactionSequenceCounter
import d.b.a.InternalReaderonMessageSet1WhenMappings

// Obfuscated character table that decodeTableString reads from
private val charTable: CharArray = charArrayOf()

/**
 * Both encoders index this by nibble value 0 to 15, so it must hold at least 16 characters.
 */
private val hexArray: CharArray = decodeTableString(intArrayOf(), "", false).toCharArray()

fun ByteArray.toHexString(): String {
    val hexChars = CharArray(this.size * 2)
    var index = 0
    for (byte in this) {
        // Masking with 0xFF undoes sign extension: byte -1 becomes 255, giving indices 255 ushr 4
        // = 15 and 255 and 15 = 15.
        val value = byte.toInt() and 0xFF
        hexChars[index * 2] = hexArray[value ushr 4]
        hexChars[index * 2 + 1] = hexArray[value and 0x0F]
        index++
    }
    return String(hexChars)
}

fun String?.hexStringToByteArray(): ByteArray {
    // Null gives an empty array, and the length must be even because each pass also reads index +
    // 1.
    val length = this?.length ?: return byteArrayOf()
    val bytes = ByteArray(length / 2)
    var index = 0

    while (index < length) {
        // Character.digit returns -1 for a non-hex character, which corrupts that byte without
        // failing. For example, "1f" gives (1 shl 4) + 15 = 31.
        bytes[index / 2] = ((Character.digit(
            this[index], 16
        ) shl 4) + Character.digit(this[index + 1], 16)).toByte()
        index += 2
    }

    return bytes
}

fun StringBuilder.hexStringToByteArray(): ByteArray {
    val result = ByteArray(this.length / 2)
    var index = 0

    while (index < this.length) {
        // Using or here is equivalent to + because the shifted high nibble has zero low bits, and
        // 'A' and 'a' both map to 10.
        result[index / 2] = ((this[index].hexToValue() shl 4) or this[index + 1].hexToValue())
            .toByte()
        index += 2
    }

    return result
}

private fun Char.hexToValue(): Int = when (val char = this) {
    in '0'..'9' -> char - '0'
    in 'a'..'f' -> char - 'a' + 10
    in 'A'..'F' -> char - 'A' + 10
    else -> throw RuntimeException(decodeTableString(intArrayOf(), "", false) + char + '\'')
}


fun ByteArray.toHexStringBuilder(): StringBuilder {
    val hexChars = CharArray(this.size * 2)
    var index = 0
    for (byte in this) {
        val value = byte.toInt() and 0xFF
        hexChars[index * 2] = hexArray[value ushr 4]
        hexChars[index * 2 + 1] = hexArray[value and 0x0F]
        index++
    }
    return StringBuilder().append(hexChars)
}

// Decodes an obfuscated string: params holds start, length, shift and rotation within the table
private fun decodeTableString(params: IntArray, flags: String?, reverse: Boolean): String {
    val bytes = flags?.toByteArray(charset(""))
    val state = InternalReaderonMessageSet1WhenMappings()
    val start = params[0]
    val length = params[1]
    val shift = params[2]
    val rotation = params[3]

    // Unmasks a fresh copy on each call, so charTable itself is never modified.
    val table = CharArray(charTable.size)
    for (i in charTable.indices) {
        table[i] = TransactionSequenceCounter.unmaskChar(charTable[i])
    }

    var chars = CharArray(length)
    System.arraycopy(table, start, chars, 0, length)

    if (bytes != null) {
        val chained = CharArray(length)
        state.index = 0
        var previous = '\u0000'
        while (state.index < length) {
            // A flag byte of 1 picks decodeFlaggedChar and any other value picks decodePlainChar.
            // Each step also receives the previously decoded character, so every character depends
            // on those before it.
            if (bytes[state.index].toInt() == 1) {
                chained[state.index] = KernelState.PinRequested.decodeFlaggedChar(chars[state.index], previous)
            } else {
                chained[state.index] = VasMerchant.decodePlainChar(chars[state.index], previous)
            }
            previous = chained[state.index]
            KernelState.PinRequested.advance(state, state)
        }
        chars = chained
    }

    if (rotation > 0) {
        val copy = CharArray(length)
        System.arraycopy(chars, 0, copy, 0, length)
        // This is a left rotation: with length 5 and rotation 2, positions 2 to 4 move to the
        // front and positions 0 and 1 move to the end.
        System.arraycopy(copy, 0, chars, length - rotation, rotation)
        System.arraycopy(copy, rotation, chars, 0, length - rotation)
    }

    if (reverse) {
        val reversed = CharArray(length)
        state.index = 0
        while (state.index < length) {
            reversed[state.index] = chars[length - state.index - 1]
            state.index++
        }
        chars = reversed
    }

    // The shift is applied last, after rotation and reversal, and subtracts the same amount from
    // every character code.
    if (shift > 0) {
        state.index = 0
        while (state.index < length) {
            chars[state.index] = (chars[state.index].code - shift).toChar()
            state.index++
        }
    }

    return String(chars)
}
