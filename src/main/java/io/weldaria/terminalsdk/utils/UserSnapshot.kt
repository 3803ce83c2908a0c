/*
 * Exposes a helper's user snapshot as a no-argument function whose map values may be null.
 */
package io.weldaria.terminalsdk.utils

/** Wraps [CrashReportingHelper.userSnapshot] as an `() -> Map`. */
internal class UserSnapshot(private val receiver: CrashReportingHelper) :
    Function0<Map<String, String?>> {
    override fun invoke(): Map<String, String?> = receiver.userSnapshot()
}
