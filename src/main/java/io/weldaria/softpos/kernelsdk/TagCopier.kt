/*
 * Snapshots the global tags into a new LinkedHashMap while holding the map's lock, keeping its
 * iteration order.
 */
package io.weldaria.softpos.kernelsdk

internal object TagCopier : () -> Map<String, String> {

    fun copyTags(): Map<String, String> =
        synchronized(KernelCrashReporting.getGlobalTags()) {
            LinkedHashMap(KernelCrashReporting.getGlobalTags())
        }

    override fun invoke(): Map<String, String> {
        return copyTags()
    }
}
