/*
 * Reads a string entry from the host app's manifest meta-data, returning one default when the
 * entry is absent and a logged default when the lookup fails. The key, the default and the log
 * text are all produced at run time by InternString, which rebuilds each string from a seed, a
 * salt and key characters instead of holding literals.
 */
package io.weldaria.softpos.kernelsdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import io.weldaria.softpos.kernelsdk.`InternalReader$spinEmvListener$1`
import io.weldaria.softpos.kernelsdk.KernelConfigResult
import d.b.a.InternalReaderendTransactionOnce1

// Values mixed into every character decoded by InternString
private const val KEY_CHAR: Char = '\u2b9a'
/**
 * Each of these constants is XORed with XOR_MASK inside InternString, so only those combined
 * values affect the output, and they are the same for every character.
 */
private const val KEY_INT: Int = 631182360
private const val KEY_LONG: Long = -8129128653987572712L
private val XOR_MASK: Long = 0x8f2f888f259f1418uL.toLong()

fun Context.getMetaDataString(): String {
    val appInfo = try {
        // API 33 added the ApplicationInfoFlags overload, and older releases take the int flag
        // form, so the branch picks the one the running release supports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
        } else {
            packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
        }
    } catch (e: Exception) {
        // A missing package or any other lookup failure goes to the logged fallback instead of
        // propagating.
        return fallbackMetaDataString()
    }

    return try {
        // A null metaData bundle or an absent key falls through to the default, which is built
        // with the same arguments that fallbackMetaDataString uses, so both paths return the same
        // text.
        appInfo.metaData?.getString(InternString(-1658076111, '\u0000', "", "\u0000\u0000\u0000\u0000", ""))
            ?: InternString(-1015343476, '\u0000', "", "\u0000\u0000\u0000\u0000", "")
    } catch (e: Exception) {
        fallbackMetaDataString()
    }
}

private fun fallbackMetaDataString(): String {
    KernelLogger.debug(InternString(958747128, '\u0000', "", "\u0000\u0000\u0000\u0000", ""))

    return InternString(-1015343476, '\u0000', "", "\u0000\u0000\u0000\u0000", "")
}

// Decodes an obfuscated string constant
private fun InternString(value: Int, mask: Char, text: String, salt: String, seed: String): String {
    // Works on copies of seed and salt so the caller's strings stay unchanged. It XORs data[0]
    // with mask and offsets saltArr[2] by value, then makes each output character from the current
    // mixed data character XORed with the matching text character and the fixed key terms, cut to
    // 16 bits.
    val dataChars = seed.toCharArray()
    val saltChars = salt.toCharArray()
    val keyChars = text.toCharArray()
    val builder = InternalReaderendTransactionOnce1()

    val len = dataChars.size
    val data = CharArray(len)
    val saltArr = CharArray(saltChars.size)
    System.arraycopy(dataChars, 0, data, 0, len)
    System.arraycopy(saltChars, 0, saltArr, 0, saltChars.size)
    data[0] = (mask.code xor data[0].code).toChar()
    saltArr[2] = (saltArr[2].code + value).toChar()

    val result = CharArray(keyChars.size)
    // builder carries the loop index that readIndex, writeIndex and mixStep read, and mixStep
    // leaves its result in builder.mixed, which is read back below.
    builder.index = 0
    while (builder.index < keyChars.size) {
        val saltIndex = KernelError.readIndex(builder)
        val resultIndex = KernelConfigResult.Failure.writeIndex(builder)
        CellInfoList.Companion.mixStep(
            builder,
            data[builder.index % 4].code * 32718,
            saltArr[saltIndex].code
        )
        saltArr[resultIndex] = `InternalReader$spinEmvListener$1`.mixChar(data[resultIndex].code * 32718, saltArr[saltIndex].code)
        data[resultIndex] = builder.mixed
        val decoded = keyChars[builder.index].code.toLong()
        result[builder.index] =
            (data[resultIndex].code.toLong() xor decoded xor (KEY_LONG xor XOR_MASK) xor (KEY_INT.toLong() xor XOR_MASK).toInt().toLong() xor (KEY_CHAR.code.toLong() xor XOR_MASK).toInt().toChar().code.toLong()).toInt().toChar()
        // The output length equals the text length, and seed and salt only feed the mixing state.
        builder.index++
    }
    return String(result)
}
