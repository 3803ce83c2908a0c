/*
 * Checks PurchaseSlotRegistry: an id holds one slot whatever its operation, ids match ignoring
 * case and surrounding spaces, and the reader-processed mark needs a held slot.
 */
package io.weldaria.terminalsdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseSlotRegistryTest {

    @Test
    fun oneSlotPerIntentUntilReleased() {
        val registry = PurchaseSlotRegistry()
        assertTrue(registry.tryAcquire("ABC-1", "purchase"))
        // Refused because " abc-1 " is the same id as "ABC-1" once trimmed and lowercased;
        // inFlightFor then lists the lowercased form.
        assertFalse(registry.tryAcquire(" abc-1 ", "purchase"))
        assertEquals(listOf("abc-1"), registry.inFlightFor("purchase"))
        registry.release("Abc-1")
        // After release, the id can be acquired again, here under another operation name.
        assertTrue(registry.tryAcquire("abc-1", "refund"))
    }

    @Test
    fun readerProcessedFlipsOnceAndNeedsASlot() {
        val registry = PurchaseSlotRegistry()
        // No slot is held for "x" yet, so marking it fails.
        assertFalse(registry.markReaderProcessed("x"))
        registry.tryAcquire("x", "o")
        assertTrue(registry.markReaderProcessed("x"))
        assertFalse(registry.markReaderProcessed("x"))
        // clearAll returns how many slots it dropped, here the one for "x".
        assertEquals(1, registry.clearAll())
        assertFalse(registry.isInFlight("x"))
    }
}
