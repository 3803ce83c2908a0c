/*
 * Holds nullable result records for device attestation and root-of-trust checks, plus a function
 * object that passes a message to a method found at runtime. Info tries a cached Method lookup
 * first, resolves one otherwise, and calls it statically with the message.
 */
package io.weldaria.softpos.trustsdk

import android.os.Process
import android.view.ViewConfiguration
import io.weldaria.softpos.trustsdk.obf.reflect.MethodResolver
import java.lang.reflect.Method

class TrustResults {
    data class ParsedAttestation(
        val attestationVersion: Int?,
        val deviceLocked: Boolean?,
        val verifiedBootState: Int?,
        val verifiedBootStateLabel: String?,
        val teeEnforcedCount: Int?,
        val passed: Boolean?,
    )

    data class RootOfTrustResult(
        val deviceLocked: Boolean?,
        val verifiedBootState: Int?,
        val verifiedBootStateLabel: String?,
        val passed: Boolean?,
    )

    // Reference to checkDeviceAttestation's local info(); the target method is resolved reflectively.
    object Info : (String) -> Unit {
        override fun invoke(msg: String) {
            try {
                // resolve runs only when findCached returns null; either result is cast to Method
                // and invoked with a null receiver, so the target must be static.
                val cached = MethodResolver.findCached(976304143)
                ((cached ?: MethodResolver.resolve(
                    (14124 - (Process.myPid() shr 22)).toChar(),
                    8064 - (ViewConfiguration.getTouchSlop() shr 8),
                    (ViewConfiguration.getDoubleTapTimeout() shr 16) + 45,
                    348359385, false, "ts_b876d2f7",
                    arrayOf<Class<*>>(String::class.java),
                )) as Method).invoke(null, msg)
            } catch (e: Throwable) {
                // Reflection wraps the target's exception in InvocationTargetException; rethrowing
                // its cause surfaces the original, and a throwable without a cause is rethrown as
                // is.
                throw e.cause ?: e
            }
        }
    }
}
