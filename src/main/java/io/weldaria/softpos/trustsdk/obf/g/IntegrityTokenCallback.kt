/*
 * Receives a Play Integrity token response and forwards its token string to a callback, guarded by
 * a boolean reference that the caller owns and shares. Once delivery is recorded in that flag,
 * later responses are ignored, and the pending timeout runnable is removed from the handler so it
 * does not run afterwards.
 */
package io.weldaria.softpos.trustsdk.obf.g

import android.os.Handler
import com.google.android.play.core.integrity.IntegrityTokenResponse
import kotlin.jvm.internal.Ref

internal class IntegrityTokenCallback(
    private val delivered: Ref.BooleanRef,
    private val handler: Handler,
    private val timeoutTask: Runnable,
    private val callback: (String) -> Unit,
) : Function1<IntegrityTokenResponse, Unit> {
    fun onResponse(response: IntegrityTokenResponse) {
        // Deliver only the first result and cancel the pending task.
        if (delivered.element) return
        delivered.element = true
        handler.removeCallbacks(timeoutTask)
        // A null token is forwarded as an empty string rather than skipped.
        callback(response.token().orEmpty())
    }

    override fun invoke(p1: IntegrityTokenResponse) = onResponse(p1)
}
