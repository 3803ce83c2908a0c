/*
 * Holds a MAC key with its KSN and creation time, giving it value-style equality, hashing and text
 * output based on all three fields.
 */
package io.weldaria.softpos.trustsdk.obf.k

/**
 * Cached MAC key together with its KSN and creation time.
 */
internal class DeviceStatus(
    val ksn: String,
    val keyBytes: ByteArray,
    val createdAtMs: Long,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceStatus) return false
        if (ksn != other.ksn) return false
        // Key bytes are compared by reference.
        if (keyBytes != other.keyBytes) return false
        if (createdAtMs != other.createdAtMs) return false
        return true
    }

    override fun hashCode(): Int {
        var result = ksn.hashCode()
        // Key bytes hash by content, so objects that are equal still share a hash.
        result = 31 * result + keyBytes.contentHashCode()
        result = 31 * result + createdAtMs.hashCode()
        return result
    }

    override fun toString(): String {
        return "CachedMacKey(ksn=$ksn, keyBytes=${keyBytes.contentToString()}, createdAtMs=$createdAtMs)"
    }
}
