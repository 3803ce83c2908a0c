package io.weldaria.softpos.trustsdk.obf.j

/**
 * Tells whether the key of a map entry starts with the given prefix.
 */
class KeyPrefixFilter(private val prefix: String) : (Map.Entry<String, Any>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, Any>): Boolean = entry.key.startsWith(prefix)
}
