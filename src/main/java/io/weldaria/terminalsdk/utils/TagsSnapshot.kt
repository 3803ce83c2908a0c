/*
 * Exposes a helper's tag snapshot as a no-argument function that returns a string map.
 */
package io.weldaria.terminalsdk.utils

/** Wraps [CrashReportingHelper.tagsSnapshot] as an `() -> Map`. */
internal class TagsSnapshot(private val receiver: CrashReportingHelper) :
    Function0<Map<String, String>> {
    override fun invoke(): Map<String, String> = receiver.tagsSnapshot()
}
