/*
 * Collects payment card schemes and forwards the name of each non-null scheme to a
 * ReaderJobCallBack. The callback is not held by this class: it comes from a method resolved
 * through ReflectiveAccess and invoked with the receiver.
 */
package io.weldaria.softpos.library

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Process
import android.view.ViewConfiguration
import io.weldaria.softpos.reader.obf.reflection.ReflectiveAccess
import java.lang.reflect.Method
import kotlinx.coroutines.flow.FlowCollector

internal class PaymentNetworkCollector(private val receiver: Any?) : FlowCollector<PaymentCardScheme?> {
    override suspend fun emit(value: PaymentCardScheme?) {
        val callBack: ReaderJobCallBack? = try {
            // Resolved reflectively; the cached method is used when present.
            val method = (ReflectiveAccess.cachedMethod(-821663419)
                ?: ReflectiveAccess.resolveMethod(
                    (ViewConfiguration.getFadingEdgeLength() shr 16).toChar(),
                    -16777177 - Color.rgb(0, 0, 0),
                    11634 - (ViewConfiguration.getScrollBarFadeDuration() shr 16),
                    -338005920, false, "rs_e2703701",
                    arrayOf(
                        ReflectiveAccess.resolveClass(
                            (ImageFormat.getBitsPerPixel(0) + 1).toChar(),
                            39 - Color.blue(0),
                            11634 - (Process.myTid() shr 22)
                        ) as Class<*>
                    )
                )) as Method
            // The method is invoked without an instance, so it must be static, and the receiver is
            // its only argument.
            method.invoke(null, receiver) as ReaderJobCallBack?
        } catch (e: Throwable) {
            // Reflective invocation wraps thrown exceptions, so the underlying cause is rethrown
            // when there is one.
            throw e.cause ?: e
        }
        // The callback is looked up again on every emission. A null callback or a null scheme drops
        // the value.
        value?.let { callBack?.onPaymentNetwork(it.name) }
    }
}
