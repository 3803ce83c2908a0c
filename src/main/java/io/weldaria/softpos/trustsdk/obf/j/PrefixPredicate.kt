package io.weldaria.softpos.trustsdk.obf.j

/**
 * Tells whether a string starts with the given prefix.
 */
class PrefixPredicate(private val prefix: String) : (String) -> Boolean {
    override fun invoke(s: String): Boolean = s.startsWith(prefix)

    fun matchesPrefix(s: String): Boolean = s.startsWith(prefix)
}
