/*
 * Records one routing step: the envelope, the intent id, whether a PIN was captured, an optional
 * location, and the creation time.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.Location

import java.time.Duration
import java.time.Instant

data class RoutingSession(
    val envelope: ReaderEnvelope,
    val intentId: String,
    val pinCaptured: Boolean,
    val location: Location? = null,
    val createdAt: Instant = Instant.now()
) {
    // Internal envelope from Reader Core
    internal var readerCoreEnvelope: io.weldaria.softpos.library.ReaderEnvelope? = null
    
    /**
     * The check is strictly greater-than, so a session exactly 180 seconds old is not expired
     * under the default, but one at 181 seconds is.
     */
    fun isExpired(maxAge: Duration = Duration.ofMinutes(3)): Boolean =
        Duration.between(createdAt, Instant.now()) > maxAge
}
