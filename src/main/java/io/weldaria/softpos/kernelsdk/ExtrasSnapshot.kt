package io.weldaria.softpos.kernelsdk

/**
 * Returns a copy of the global tags, taken while holding their lock.
 */
@JvmSynthetic
internal val ExtrasSnapshot: () -> Map<String, String> = {
    synchronized(KernelCrashReporting.getGlobalTags()) { LinkedHashMap(KernelCrashReporting.getGlobalTags()) }
}
