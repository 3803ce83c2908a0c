package io.weldaria.softpos.kernelsdk

import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.ViewConfiguration
import d.b.a.InternalReaderonDeclinedOutcome1

/**
 * Registry mapping between SDK [KernelTransactionType] enums and
 * EMV proprietary byte codes.
 *
 * Different countries/regions may use different byte codes for the same
 * transaction type.
 */
object TransactionTypeByteRegistry {

    private var decodeKey = 0

    /**
     * Default byte codes, used for SA and as the base for the other countries.
     */
    private val defaultCodes: Map<KernelTransactionType, Byte> = mapOf(
        KernelTransactionType.PURCHASE to 0x00.toByte(),
        KernelTransactionType.MANUAL_CASH to 0x00.toByte(),
        KernelTransactionType.CAPTURE to 0x00.toByte(),
        KernelTransactionType.CASH to 0x01.toByte(),
        KernelTransactionType.PURCHASE_VOID to 0x02.toByte(),
        KernelTransactionType.REFUND_VOID to 0x02.toByte(),
        KernelTransactionType.REVERSAL to 0x05.toByte(),
        KernelTransactionType.SADAD_BILL_PAYMENT to 0x08.toByte(),
        KernelTransactionType.PURCHASE_WITH_CASHBACK to 0x09.toByte(),
        KernelTransactionType.QUASI_CASH to 0x11.toByte(),
        KernelTransactionType.REFUND to 0x20.toByte(),
        KernelTransactionType.AUTHORIZATION_VOID to 0x22.toByte(),
        KernelTransactionType.BALANCE_INQUIRY to 0x31.toByte(),
        KernelTransactionType.AUTHORIZATION to 0x90.toByte(),
        KernelTransactionType.EXTENSION_AUTHORIZATION to 0x90.toByte(),
    )

    /**
     * Byte codes per country.
     */
    private val codesByCountry = mutableMapOf<KernelCountry, Map<KernelTransactionType, Byte>>().apply {
        // SA uses the default codes
        put(KernelCountry.SA, defaultCodes)
        // EUR overrides: AUTHORIZATION and EXTENSION_AUTHORIZATION use 0x00
        put(
            KernelCountry.EUR,
            defaultCodes.toMutableMap().apply {
                put(KernelTransactionType.AUTHORIZATION, 0x00.toByte())
                put(KernelTransactionType.EXTENSION_AUTHORIZATION, 0x00.toByte())
            }
        )
        // USA overrides: same as EUR
        put(
            KernelCountry.USA,
            defaultCodes.toMutableMap().apply {
                put(KernelTransactionType.AUTHORIZATION, 0x00.toByte())
                put(KernelTransactionType.EXTENSION_AUTHORIZATION, 0x00.toByte())
            }
        )
    }

    /**
     * Reverse mapping cache per country: byte → KernelTransactionType
     * (last match wins when multiple types share the same byte code)
     */
    private val typesByCodeByCountry = mutableMapOf<KernelCountry, Map<Byte, KernelTransactionType>>().apply {
        for ((country, codes) in codesByCountry) {
            put(country, codes.entries.associate { (type, code) -> code to type })
        }
    }

    /**
     * Converts a [KernelTransactionType] to its EMV proprietary byte code
     * for the given [country]. Falls back to SA codes if the country isn't registered.
     *
     * @throws IllegalStateException if transaction type is not registered
     */
    @JvmStatic
    fun getByteCode(type: KernelTransactionType, country: KernelCountry): Byte {
        val countryCodes = codesByCountry[country] ?: codesByCountry[KernelCountry.SA]
            ?: run {
                val rotation = TextUtils.indexOf("", '0', 0) + 16
                val length = TextUtils.indexOf("", '0') + 37
                val shift = TextUtils.indexOf("", '0') + 296
                val result = arrayOfNulls<Any>(1)
                decodeString(rotation, length, "", false, shift, result)
                error((result[0] as String).intern())
            }
        return countryCodes[type]
            ?: run {
                val builder = StringBuilder()
                val complexToFloat = TypedValue.complexToFloat(0)
                val prefixRotation =
                    (if (complexToFloat > 0.0F) 1 else if (complexToFloat == 0.0F) 0 else -1) + 7
                val prefixLength = KeyEvent.getModifierMetaStateMask().toByte() + 9
                val prefixShift = (ViewConfiguration.getLongPressTimeout() shr 16) + 293
                val prefix = arrayOfNulls<Any>(1)
                decodeString(prefixRotation, prefixLength, "", true, prefixShift, prefix)
                builder.append((prefix[0] as String).intern()).append(type)
                val middleRotation = android.os.Process.getGidForName("") + 7
                val middleLength = (ViewConfiguration.getJumpTapTimeout() shr 16) + 17
                val middleShift = 285 - (ViewConfiguration.getScrollBarSize() shr 8)
                val middle = arrayOfNulls<Any>(1)
                decodeString(middleRotation, middleLength, "", false, middleShift, middle)
                builder.append((middle[0] as String).intern()).append(country)
                error(builder.toString())
            }
    }

    // Byte code → KernelTransactionType, falling back to SA if the country isn't registered
    @JvmStatic
    fun getTransactionType(code: Byte, country: KernelCountry): KernelTransactionType? {
        val byteToType = typesByCodeByCountry[country] ?: typesByCodeByCountry[KernelCountry.SA]
        return byteToType?.get(code)
    }

    // Decodes an obfuscated string into result[0]: each char is shifted by [shift] and mixed
    // with the key, then the chars are optionally rotated left by [rotation] and reversed.
    private fun decodeString(
        rotation: Int,
        length: Int,
        source: String?,
        reverse: Boolean,
        shift: Int,
        result: Array<Any?>
    ) {
        val chars = source?.toCharArray()
        val state = InternalReaderonDeclinedOutcome1()
        var decoded = CharArray(length)
        state.index = 0
        while (state.index < length) {
            state.currentChar = chars!![state.index]
            decoded[state.index] = (state.currentChar.code + shift).toChar()
            val index = state.index
            decoded[index] = `InternalReader$spinEmvListener$1`.decodeChar(decoded[index], decodeKey)
            SetConfigSteps.advance(state, state)
        }
        if (rotation > 0) {
            state.rotation = rotation
            val copy = CharArray(length)
            System.arraycopy(decoded, 0, copy, 0, length)
            System.arraycopy(copy, 0, decoded, length - state.rotation, state.rotation)
            System.arraycopy(copy, state.rotation, decoded, 0, length - state.rotation)
        }
        if (reverse) {
            val reversed = CharArray(length)
            state.index = 0
            while (state.index < length) {
                reversed[state.index] = decoded[length - state.index - 1]
                SetConfigSteps.advance(state, state)
            }
            decoded = reversed
        }
        result[0] = String(decoded)
    }

    init {
        decodeKey = 1954096836
    }

}
