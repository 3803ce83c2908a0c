package io.weldaria.terminalsdk

/**
 * Registry of in-flight purchase slots.
 *
 * ```
 * uuid → (owner, readerProcessed, acquiredAtMs)
 * ```
 *
 * `owner` is a free-form identity string captured at acquire time.
 * `acquiredAtMs` is wall-clock time at insertion, surfaced via [slotAgeMs].
 *
 * Thread-safe: every method takes the registry's own lock object.
 *
 * Keys are trimmed and lower-cased on every operation so that the same
 * logical uuid can never produce two distinct slots.
 */
class PurchaseSlotRegistry {

    private data class Slot(
        val owner: String,
        var readerProcessed: Boolean,
        val acquiredAtMs: Long
    )

    private val lock = Any()
    private val slots = HashMap<String, Slot>()

    private fun key(uuid: String): String = normalizeKey(uuid)

    /**
     * Claim the slot for [uuid] under [owner]. Returns `true` on success
     * (slot did not previously exist), `false` if a slot is already
     * in flight for this uuid.
     */
    fun tryAcquire(uuid: String, owner: String): Boolean = synchronized(lock) {
        val k = key(uuid)
        /**
         * The check and the insert share one lock, so of two concurrent calls for one uuid only
         * one wins. An existing slot is never overwritten, even for the same owner.
         */
        if (slots.containsKey(k)) return@synchronized false
        /**
         * This is wall-clock time, so slotAgeMs can jump or go negative if the system clock
         * changes.
         */
        slots[k] = Slot(owner = owner, readerProcessed = false, acquiredAtMs = System.currentTimeMillis())
        true
    }

    /**
     * Milliseconds elapsed since [uuid]'s slot was acquired, or null when
     * no active slot matches.
     */
    fun slotAgeMs(uuid: String): Long? = synchronized(lock) {
        slots[key(uuid)]?.let { System.currentTimeMillis() - it.acquiredAtMs }
    }

    /**
     * One-shot mutation: flip `readerProcessed` false→true. Returns `true`
     * if the flip actually happened, `false` if the slot was absent or
     * already marked.
     */
    fun markReaderProcessed(uuid: String): Boolean = synchronized(lock) {
        val slot = slots[key(uuid)] ?: return@synchronized false
        // The flag never resets. Only a release and a fresh acquire give a slot that starts false
        // again.
        if (slot.readerProcessed) return@synchronized false
        slot.readerProcessed = true
        true
    }

    /** Remove the slot for [uuid], if any. */
    fun release(uuid: String) {
        synchronized(lock) {
            // A missing uuid is a no-op, and the owner is not checked.
            slots.remove(key(uuid))
        }
    }

    /** Wipe every slot regardless of owner; returns how many were removed. */
    fun clearAll(): Int = synchronized(lock) {
        val count = slots.size
        slots.clear()
        count
    }

    /** Snapshot: is [uuid] currently holding a slot? */
    fun isInFlight(uuid: String): Boolean = synchronized(lock) {
        slots.containsKey(key(uuid))
    }

    /** List every uuid whose slot is owned by [owner]. */
    fun inFlightFor(owner: String): List<String> = synchronized(lock) {
        // The result holds normalized keys, not the strings passed in. The owner is compared
        // exactly, without normalization.
        slots.entries.filter { it.value.owner == owner }.map { it.key }
    }

    companion object {
        /** Normalization applied to every uuid before use as a map key. */
        fun normalizeKey(uuid: String): String = uuid.trim().lowercase()
    }
}
