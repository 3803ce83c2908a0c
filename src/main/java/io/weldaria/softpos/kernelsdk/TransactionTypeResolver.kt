package io.weldaria.softpos.kernelsdk

/**
 * Maps EMV proprietary byte values to [KernelTransactionType].
 */
object TransactionTypeResolver {
    public fun resolveReaderTypeFromByte(code: Byte, country: KernelCountry): KernelTransactionType? {
        return TransactionTypeByteRegistry.getTransactionType(code, country)
    }
}
