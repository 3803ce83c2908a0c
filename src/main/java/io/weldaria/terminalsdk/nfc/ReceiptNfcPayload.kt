/*
 * Turns a base URL and an intent UUID into a receipt URL, checks it for NFC sharing and encodes it
 * as the NDEF file that the APDU processor serves. buildIntentReceiptUrl passes its result to
 * validateUrl, which encodes the URL through buildNdefFile to enforce MAX_NDEF_FILE_SIZE. As a
 * result, the limit is checked against the same bytes that are later served.
 */
package io.weldaria.terminalsdk.nfc

import java.net.URI

/**
 * Builds and validates receipt URLs and encodes them as an NDEF file.
 */
object ReceiptNfcPayload {
    /**
     * Upper bound on the encoded file, including its two-byte length prefix.
     */
    const val MAX_NDEF_FILE_SIZE = 4096

    /**
     * Build an intent receipt URL from a base URL and an intent UUID.
     */
    fun buildIntentReceiptUrl(baseUrl: String, intentUuid: String): Result<String> {
        val normalizedBaseUrl = baseUrl.trim().trimEnd(*charArrayOf())
        if (normalizedBaseUrl.isBlank()) {
            return Result.failure(IllegalArgumentException("baseUrl must not be blank"))
        }

        // The UUID is trimmed but not otherwise checked; validateUrl decides whether the joined
        // URL is acceptable.
        val receiptUrl = "$normalizedBaseUrl/intent-receipt/${intentUuid.trim()}"
        return validateUrl(receiptUrl)
    }

    /**
     * Validate a fully-built receipt URL for NFC transfer.
     */
    fun validateUrl(receiptUrl: String): Result<String> {
        val trimmedUrl = receiptUrl.trim()
        if (trimmedUrl.isBlank()) {
            return Result.failure(IllegalArgumentException("receiptUrl must not be blank"))
        }

        // URI parse errors are caught and returned as a failure Result instead of being thrown.
        val uri = runCatching { URI(trimmedUrl) }.getOrNull()
            ?: return Result.failure(IllegalArgumentException("receiptUrl must be a valid URI"))

        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            return Result.failure(IllegalArgumentException("receiptUrl must use http or https"))
        }

        if (uri.host.isNullOrBlank()) {
            return Result.failure(IllegalArgumentException("receiptUrl must include a host"))
        }

        // This check runs last, so only URLs that have passed the scheme and host checks get
        // encoded.
        if (buildNdefFile(trimmedUrl).size > MAX_NDEF_FILE_SIZE) {
            return Result.failure(IllegalArgumentException("receiptUrl is too long for NFC sharing"))
        }

        return Result.success(trimmedUrl)
    }

    fun buildNdefFile(url: String): ByteArray {
        val ndefMessage = buildUriNdefMessage(url)
        // The length prefix is two bytes, so the message cannot exceed 65535 bytes.
        require(ndefMessage.size <= 0xFFFF) { "NDEF message is too large" }

        // The length is big-endian: a 300-byte message gives the prefix 0x01 0x2C.
        val nLenPrefix = byteArrayOf(
            ((ndefMessage.size ushr 8) and 0xFF).toByte(),
            (ndefMessage.size and 0xFF).toByte()
        )
        return nLenPrefix + ndefMessage
    }

    private fun buildUriNdefMessage(url: String): ByteArray {
        val (identifierCode, suffix) = when {
            url.startsWith("https://www.", ignoreCase = true) ->
                0x02.toByte() to url.drop("https://www.".length)

            url.startsWith("", ignoreCase = true) ->
                0x01.toByte() to url.drop(11)

            url.startsWith("https://", ignoreCase = true) ->
                0x04.toByte() to url.drop("https://".length)

            url.startsWith("http://", ignoreCase = true) ->
                0x03.toByte() to url.drop("http://".length)

            else -> 0x00.toByte() to url
        }

        // The payload is the identifier code byte followed by the rest of the URL in UTF-8.
        val payload = byteArrayOf(identifierCode) + suffix.toByteArray(Charsets.UTF_8)
        // Payloads up to 255 bytes fit the one-byte length of a short record; longer ones need the
        // four-byte big-endian length, so a 300-byte payload is written as 00 00 01 2C.
        return if (payload.size <= 0xFF) {
            // Short record: MB=1, ME=1, SR=1, TNF=0x01 (NFC Forum well-known),
            // type "U" for URI.
            byteArrayOf(
                0xD1.toByte(),
                0x01.toByte(),
                payload.size.toByte(),
                0x55.toByte()
            ) + payload
        } else {
            // Long record: MB=1, ME=1, SR=0, TNF=0x01, a four-byte payload length,
            // type "U" for URI.
            byteArrayOf(
                0xC1.toByte(),
                0x01.toByte(),
                (payload.size ushr 24).toByte(),
                (payload.size ushr 16).toByte(),
                (payload.size ushr 8).toByte(),
                payload.size.toByte(),
                0x55.toByte()
            ) + payload
        }
    }
}
