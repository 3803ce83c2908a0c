package io.weldaria.softpos.library

/**
 * The card (and, after a PIN read, PIN) data the reader hands to its caller for the backend. The
 * content is the serialized envelope as the reader produced it; the reader library does not look
 * into it.
 */
data class ReaderEnvelope(val content: String) {
    override fun toString(): String = content
}
