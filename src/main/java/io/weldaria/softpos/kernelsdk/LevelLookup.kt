package io.weldaria.softpos.kernelsdk

/** Resolves an io.sentry.SentryLevel constant by name through reflection. */
internal object LevelLookup : (String) -> Any? {
    override fun invoke(name: String): Any? {
        // An unknown name or a missing Sentry class throws; get(null) reads the static constant.
        return Class.forName("io.sentry.SentryLevel").getField(name).get(null)
    }
}
