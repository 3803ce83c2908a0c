/*
 * Checks the per-country mapping between kernel transaction types and single-byte codes in both
 * directions: resolving a byte gives a type or null, and getByteCode gives the byte for a type.
 */
package io.weldaria.softpos.kernelsdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TransactionTypeResolverTest {

    @Test
    fun codesResolvePerCountryAndTheLastTypeOfASharedCodeWins() {
        assertEquals(KernelTransactionType.REFUND, TransactionTypeResolver.resolveReaderTypeFromByte(0x20, KernelCountry.SA))
        assertEquals(KernelTransactionType.PURCHASE_WITH_CASHBACK, TransactionTypeResolver.resolveReaderTypeFromByte(0x09, KernelCountry.USA))
        // 0x90 is shared by both authorisations in SA; outside SA they use 0x00 and 0x90 is unknown.
        assertEquals(KernelTransactionType.EXTENSION_AUTHORIZATION, TransactionTypeResolver.resolveReaderTypeFromByte(0x90.toByte(), KernelCountry.SA))
        assertNull(TransactionTypeResolver.resolveReaderTypeFromByte(0x90.toByte(), KernelCountry.EUR))
        assertEquals(KernelTransactionType.CAPTURE, TransactionTypeResolver.resolveReaderTypeFromByte(0x00, KernelCountry.SA))
        // The same byte 0x00 resolves to CAPTURE in SA but to the later of the two authorisations
        // in USA, so the result depends on the country.
        assertEquals(KernelTransactionType.EXTENSION_AUTHORIZATION, TransactionTypeResolver.resolveReaderTypeFromByte(0x00, KernelCountry.USA))
        assertNull(TransactionTypeResolver.resolveReaderTypeFromByte(0x7F, KernelCountry.SA))

        // Lookup is not a round trip: AUTHORIZATION maps to 0x90 in SA, yet 0x90 resolves to
        // EXTENSION_AUTHORIZATION there.
        assertEquals(0x90.toByte(), TransactionTypeByteRegistry.getByteCode(KernelTransactionType.AUTHORIZATION, KernelCountry.SA))
        assertEquals(0x00.toByte(), TransactionTypeByteRegistry.getByteCode(KernelTransactionType.AUTHORIZATION, KernelCountry.EUR))
        assertEquals(0x22.toByte(), TransactionTypeByteRegistry.getByteCode(KernelTransactionType.AUTHORIZATION_VOID, KernelCountry.USA))
    }
}
