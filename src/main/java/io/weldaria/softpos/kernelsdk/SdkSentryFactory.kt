package io.weldaria.softpos.kernelsdk

/**
 * Creates a [KernelCrashReporting.SdkSentry] from the two given strings.
 */
@JvmSynthetic
internal val SdkSentryFactory: (String, String) -> KernelCrashReporting.SdkSentry = { c, id -> KernelCrashReporting.createSentry(c, id) }
