package io.weldaria.softpos.trustsdk.obf.f

/**
 * Resolves io.sentry.SentryLevel fields by name via raw reflection.
 */
object SentryLevelLookup : (String) -> Any? by {
    /**
     * get(null) works because the levels are static fields. Unknown names throw
     * NoSuchFieldException.
     */
    Class.forName("io.sentry.SentryLevel").getField(it).get(null)
}
