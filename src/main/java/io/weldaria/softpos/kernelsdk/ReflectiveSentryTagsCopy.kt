package io.weldaria.softpos.kernelsdk

/** Returns a copy of the SDK's global tag map for the reflective Sentry binding. */
internal object ReflectiveSentryTagsCopy : () -> Map<String, String> {
    override fun invoke(): Map<String, String> {
        // Copy under the map's monitor so concurrent writers never expose a half-updated map.
        synchronized(KernelCrashReporting.globalTags) {
            // The caller gets its own copy, so later tag changes never show up in it.
            return LinkedHashMap(KernelCrashReporting.globalTags)
        }
    }
}
