/*
 * Maps a level name to the same-named static constant of io.sentry.SentryLevel by reflection;
 * unknown names throw.
 */
package io.weldaria.softpos.kernelsdk

internal object SentryLevelLookup : (String) -> Any? {

    fun levelFromName(name: String): Any? =
        Class.forName("io.sentry.SentryLevel").getField(name).get(null)

    override fun invoke(name: String): Any? {
        return levelFromName(name)
    }
}
