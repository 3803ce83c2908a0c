/*
 * Gets a shared flow of card schemes by invoking a no-argument method, resolved through
 * ReflectiveAccess, on the receiver. It then collects that flow with a PaymentNetworkCollector
 * bound to the same receiver.
 */
package io.weldaria.softpos.library

import android.graphics.Color
import android.text.AndroidCharacter
import android.view.View
import io.weldaria.softpos.reader.obf.reflection.ReflectiveAccess
import java.lang.reflect.Method
import kotlinx.coroutines.flow.SharedFlow

internal suspend fun SchemeFlowCollector(receiver: Any?) {
    val flow: SharedFlow<PaymentCardScheme?> = try {
        // Resolved reflectively; the cached method is used when present.
        val method = (ReflectiveAccess.cachedMethod(-763509170)
            ?: ReflectiveAccess.resolveMethod(
                View.combineMeasuredStates(0, 0).toChar(),
                16777255 + Color.rgb(0, 0, 0),
                AndroidCharacter.getMirror('0').code + 11586,
                -157163669, false, "rs_660e68be",
                arrayOf<Class<*>>()
            )) as Method
        // The cast to the flow's element type is not checked at runtime.
        @Suppress("UNCHECKED_CAST")
        method.invoke(receiver) as SharedFlow<PaymentCardScheme?>
    } catch (e: Throwable) {
        throw e.cause ?: e
    }
    // Collecting a shared flow never completes normally, so this suspends until the coroutine is
    // cancelled.
    flow.collect(PaymentNetworkCollector(receiver))
}
