package io.weldaria.terminalsdk.data.remote

/**
 * Outcome of a single health-check probe.
 *
 * @property isReachable `true` if the probe reached the server.
 * @property latencyMs Round-trip time in milliseconds, if known.
 * @property error Description of the failure, if any.
 */
data class HealthCheckOutcome(
    val isReachable: Boolean,
    val latencyMs: Long?,
    val error: String?,
)
