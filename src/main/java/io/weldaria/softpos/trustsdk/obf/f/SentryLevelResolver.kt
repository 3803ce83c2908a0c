package io.weldaria.softpos.trustsdk.obf.f

/**
 * Resolves io.sentry.SentryLevel fields by name via raw reflection.
 */
object SentryLevelResolver : (String) -> Any? by {
    /**
     * Throws if Sentry is absent or the name matches no level.
     */
    Class.forName("io.sentry.SentryLevel").getField(it).get(null)
}
