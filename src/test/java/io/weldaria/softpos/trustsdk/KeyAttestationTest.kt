/*
 * Feeds KeyAttestation.parse hand-built DER attestation extensions and checks which pass: the
 * challenge must match, the device must be locked with a verified boot state, and the root of
 * trust must sit in the hardware-enforced list. The helpers at the bottom assemble
 * tag-length-value structures from nested byte arrays.
 */
package io.weldaria.softpos.trustsdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KeyAttestationTest {

    private val challenge = "nonce-1".toByteArray()

    @Test
    fun devicePassesOnlyLockedVerifiedAndAnsweringTheChallenge() {
        val good = KeyAttestation.parse(extension(hardware = listOf(rootOfTrust(true, 0), purpose())), challenge)
        // Boot state 0 is reported as Verified; with the lock and the matching challenge the
        // device passes.
        assertEquals(TrustResults.ParsedAttestation(200, true, 0, "Verified", 2, true), good)

        // Same structure but a different challenge, so the check fails.
        val replayed = KeyAttestation.parse(extension(hardware = listOf(rootOfTrust(true, 0))), "other".toByteArray())
        assertEquals(false, replayed.passed)

        val unlocked = KeyAttestation.parse(extension(hardware = listOf(rootOfTrust(false, 2))), challenge)
        assertEquals(TrustResults.ParsedAttestation(200, false, 2, "Unverified", 1, false), unlocked)

        // A root of trust that only software vouches for counts for nothing.
        val software = KeyAttestation.parse(extension(software = listOf(rootOfTrust(true, 0))), challenge)
        assertNull(software.deviceLocked)
        assertEquals(false, software.passed)
    }

    private fun extension(software: List<ByteArray> = emptyList(), hardware: List<ByteArray> = emptyList()): ByteArray {
        // The description sequence in field order, with the challenge as the fifth element and the
        // software and hardware lists last.
        val description = der(
            0x30, der(0x02, byteArrayOf(0, 200.toByte())), der(0x0a, byteArrayOf(1)), der(0x02, byteArrayOf(100)),
            der(0x0a, byteArrayOf(1)), der(0x04, challenge), der(0x04), der(0x30, *software.toTypedArray()),
            der(0x30, *hardware.toTypedArray()),
        )
        // The outer OCTET STRING matches how an X.509 extension value carries its content.
        return der(0x04, description)
    }

    // [704] EXPLICIT RootOfTrust: the tag in high-tag form, 704 = 5 * 128 + 64.
    private fun rootOfTrust(locked: Boolean, bootState: Int) = der(
        byteArrayOf(0xbf.toByte(), 0x85.toByte(), 0x40),
        der(0x30, der(0x04, ByteArray(32)), der(0x01, byteArrayOf(if (locked) -1 else 0)), der(0x0a, byteArrayOf(bootState.toByte())), der(0x04, ByteArray(32))),
    )

    /**
     * A context-specific constructed [1] tag around a SET holding one INTEGER.
     */
    private fun purpose() = der(byteArrayOf(0xa1.toByte()), der(0x31, der(0x02, byteArrayOf(2))))

    private fun der(tag: Int, vararg parts: ByteArray) = der(byteArrayOf(tag.toByte()), *parts)

    private fun der(tag: ByteArray, vararg parts: ByteArray): ByteArray {
        val content = parts.fold(ByteArray(0)) { all, part -> all + part }
        // Short form for up to 127 content bytes; 0x81 followed by one length byte covers 128 to
        // 255.
        val length = if (content.size < 128) byteArrayOf(content.size.toByte()) else byteArrayOf(0x81.toByte(), content.size.toByte())
        return tag + length + content
    }
}
