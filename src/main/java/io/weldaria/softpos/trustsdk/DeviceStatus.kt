package io.weldaria.softpos.trustsdk

/** The outcome of a device check: whether the device passed, and the key attestation it rests on. */
data class DeviceStatus(val passed: Boolean, val attestation: TrustResults.ParsedAttestation)
