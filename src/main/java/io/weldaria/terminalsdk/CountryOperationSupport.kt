package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.Country

/**
 * SDK-side enforcement layer for country-restricted operations.
 *
 * Some operations are only available in specific countries.
 * This class encodes three layers of support:
 *
 *  1. [restrictedToCountries] — positive allow-list. If a [TerminalOperation]
 *     is present here, it is only supported in the listed countries.
 *  2. [unsupportedOperations] — compile-time denylist per country.
 *  3. [runtimeUnsupportedOperations] — runtime denylist set through
 *     [setRuntimeUnsupportedOperations].
 */
object CountryOperationSupport {

    /**
     * Operations that are only supported in a specific set of countries.
     * All other countries are rejected.
     */
    private val restrictedToCountries: Map<TerminalOperation, Set<Country>> = mapOf(
        TerminalOperation.PURCHASE_WITH_TOKENIZATION to setOf(Country.USA),
        TerminalOperation.REFUND_WITHOUT_TAP         to setOf(Country.USA),
    )

    /** Compile-time country → operation denylist. */
    private val unsupportedOperations: Map<Country, Set<TerminalOperation>> = emptyMap()

    /**
     * Runtime-populated denylist.
     * Thread-safe: replaced atomically on each update, never mutated in place.
     */
    @Volatile
    private var runtimeUnsupportedOperations: Map<Country, Set<TerminalOperation>> = emptyMap()

    /**
     * Returns `true` when [operation] is supported in [country].
     *
     * Checks in order:
     *  1. Allow-list: if restricted, only listed countries pass.
     *  2. Compile-time denylist.
     *  3. Runtime denylist.
     */
    fun isSupported(country: Country, operation: TerminalOperation): Boolean {
        // An operation missing from the allow-list passes this step. A listed one fails for any
        // other country before the denylists are read. For example, REFUND_WITHOUT_TAP outside USA
        // returns false here.
        val allowedCountries = restrictedToCountries[operation]
        if (allowedCountries != null && country !in allowedCountries) return false
        if (operation in unsupportedOperations[country].orEmpty()) return false
        // The volatile map is read once per call, so a concurrent replacement is seen on the next
        // check, never halfway through this one.
        if (operation in runtimeUnsupportedOperations[country].orEmpty()) return false
        return true
    }

    /** Returns all operations that are NOT supported for [country]. */
    fun unsupportedFor(country: Country): Set<TerminalOperation> =
        TerminalOperation.values().filterNot { isSupported(country, it) }.toSet()

    /** Replaces the runtime denylist with [operations]. */
    fun setRuntimeUnsupportedOperations(operations: Map<Country, Set<TerminalOperation>>) {
        // The whole reference is swapped, never edited, which keeps readers consistent. An empty
        // map lifts every runtime restriction.
        runtimeUnsupportedOperations = operations
    }

    fun unsupportedMessage(country: Country, operation: TerminalOperation): String {
        val base = "Operation '${operation.operationName}' is not supported in ${country.name}."
        val allowed = restrictedToCountries[operation]
        // Only allow-listed operations get the "available only in" hint. A denylist rejection
        // returns the base sentence alone.
        return if (allowed == null || allowed.isEmpty()) {
            base
        } else {
            "$base It is available only in ${allowed.joinToString { it.name }}."
        }
    }
}
