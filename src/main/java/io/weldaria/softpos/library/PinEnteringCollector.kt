/*
 * Watches PIN job states and passes only the Entering state on to the receiver; all other states
 * are ignored. For each Entering emission, a method resolved through ReflectiveAccess is invoked
 * on the receiver with ReaderJobState.Pin.Entering and the current continuation. This makes the
 * reflective call behave as a suspending call inside emit.
 */
package io.weldaria.softpos.library

import android.os.Process
import android.text.TextUtils
import io.weldaria.softpos.reader.obf.reflection.ReflectiveAccess
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector

internal class PinEnteringCollector(private val receiver: Any?) : FlowCollector<PinJobState> {
    override suspend fun emit(value: PinJobState) {
        if (value is PinJobState.Pin.Entering) {
            // If the invoked method returns the suspended marker, emission pauses until it resumes
            // the continuation. Any other return value lets emit finish at once.
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                try {
                    // Resolved reflectively; the cached method is used when present.
                    val method = (ReflectiveAccess.cachedMethod(-1330008186)
                        ?: ReflectiveAccess.resolveMethod(
                            (TextUtils.indexOf("", "", 0) + 25976).toChar(),
                            TextUtils.lastIndexOf("", '0', 0, 0) + 49,
                            7284 - (Process.myPid() shr 22),
                            -1805273437, false, "rs_a7a9f1f6",
                            arrayOf(ReaderJobState::class.java, Continuation::class.java)
                        )) as Method
                    method.invoke(receiver, ReaderJobState.Pin.Entering, continuation)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }
    }
}
