/*
 * Invokes a reader suspend method reflectively, passing null for its ReadPinParams argument and
 * the caller's own continuation as the hidden final parameter that suspend functions take.
 */
package io.weldaria.softpos.library

import android.graphics.Color
import android.text.TextUtils
import android.widget.ExpandableListView
import io.weldaria.softpos.reader.obf.lookup.MethodLookup
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// Calls the reader's suspend method with null params reflectively and wraps a direct result in Result.
internal suspend inline fun invokeReadPin(readerReference: Any?): Result<Any?> =
    suspendCoroutineUninterceptedOrReturn { continuation: Continuation<Result<Any?>> ->
        val value: Any?
        try {
            value = ((MethodLookup.getCachedMethod(-1611881752)
                ?: MethodLookup.resolveMethod(
                    (55114 - TextUtils.indexOf("", "", 0, 0)).toChar(),
                    ExpandableListView.getPackedPositionType(0L) + 56,
                    11448 - Color.alpha(0),
                    -1154434099,
                    false,
                    "rs_e8b286c8",
                    arrayOf(
                        ReadPinParams::class.java, Continuation::class.java
                    )
                )) as Method).invoke(readerReference, null, continuation)
        } catch (throwed: Throwable) {
            // Unwraps the reflection wrapper so callers see the underlying exception, or the
            // throwable itself when it has no cause.
            throw throwed.cause ?: throwed
        }
        // COROUTINE_SUSPENDED means the callee will resume later through the continuation, so that
        // marker must be returned unchanged; only a value returned at once is wrapped in
        // Result.success.
        if (value === COROUTINE_SUSPENDED) value else Result.success(value)
    }
