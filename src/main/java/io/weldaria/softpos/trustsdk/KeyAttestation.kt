package io.weldaria.softpos.trustsdk

import java.math.BigInteger

/**
 * Reads the Android key attestation extension (KeyDescription) of an attested key's certificate and judges it.
 *
 * A device passes when the attestation answers the challenge that was asked, and the root of trust in the
 * hardware-enforced list says the bootloader is locked and the boot state is Verified.
 */
internal object KeyAttestation {
    const val OID = "1.3.6.1.4.1.11129.2.1.17"

    private const val ROOT_OF_TRUST_TAG = 704
    private val BOOT_STATE_LABELS = listOf("Verified", "SelfSigned", "Unverified", "Failed")

    /** Parses [extensionValue] (as X509Certificate.getExtensionValue gives it) and checks it against [challenge]. */
    fun parse(extensionValue: ByteArray, challenge: ByteArray): TrustResults.ParsedAttestation {
        val description = Der.read(Der.read(extensionValue).content).children()
        val hardwareEnforced = description[7].children()
        val rootOfTrust = hardwareEnforced.firstOrNull { it.isContext(ROOT_OF_TRUST_TAG) }
            ?.let { rootOfTrust(it.children()[0]) }
        val answersChallenge = description[4].content.contentEquals(challenge)
        return TrustResults.ParsedAttestation(
            attestationVersion = description[0].toInt(),
            deviceLocked = rootOfTrust?.deviceLocked,
            verifiedBootState = rootOfTrust?.verifiedBootState,
            verifiedBootStateLabel = rootOfTrust?.verifiedBootStateLabel,
            teeEnforcedCount = hardwareEnforced.size,
            passed = answersChallenge && rootOfTrust?.passed == true,
        )
    }

    /** RootOfTrust ::= SEQUENCE { verifiedBootKey, deviceLocked BOOLEAN, verifiedBootState ENUMERATED, ... } */
    fun rootOfTrust(sequence: Der): TrustResults.RootOfTrustResult {
        val fields = sequence.children()
        val deviceLocked = fields[1].content.single() != 0.toByte()
        val bootState = fields[2].toInt()
        return TrustResults.RootOfTrustResult(
            deviceLocked = deviceLocked,
            verifiedBootState = bootState,
            verifiedBootStateLabel = BOOT_STATE_LABELS.getOrNull(bootState),
            passed = deviceLocked && bootState == 0,
        )
    }

    /** One DER element: its class bits (0x80 = context-specific), its tag number and its content. */
    class Der(private val tagClass: Int, private val tagNumber: Int, val content: ByteArray) {
        fun isContext(number: Int) = tagClass == 0x80 && tagNumber == number

        fun toInt() = BigInteger(content).toInt()

        fun children(): List<Der> {
            val elements = mutableListOf<Der>()
            var position = 0
            while (position < content.size) {
                val (element, next) = readAt(content, position)
                elements += element
                position = next
            }
            return elements
        }

        companion object {
            fun read(bytes: ByteArray): Der = readAt(bytes, 0).first

            private fun readAt(bytes: ByteArray, start: Int): Pair<Der, Int> {
                var position = start
                val first = bytes[position++].toInt() and 0xff
                var number = first and 0x1f
                if (number == 0x1f) {
                    // High tag numbers follow in base 128, the top bit marking every byte but the last.
                    number = 0
                    do {
                        val b = bytes[position++].toInt() and 0xff
                        number = (number shl 7) or (b and 0x7f)
                    } while (b and 0x80 != 0)
                }
                var length = bytes[position++].toInt() and 0xff
                if (length and 0x80 != 0) {
                    val count = length and 0x7f
                    length = 0
                    repeat(count) { length = (length shl 8) or (bytes[position++].toInt() and 0xff) }
                }
                val element = Der(first and 0xc0, number, bytes.copyOfRange(position, position + length))
                return element to position + length
            }
        }
    }
}
