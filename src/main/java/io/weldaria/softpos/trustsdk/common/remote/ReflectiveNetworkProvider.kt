/*
 * Supplies an Android Network as a plain function value. Each call looks up an object's static
 * INSTANCE field and a no-argument getter through MethodResolver, then invokes the getter on that
 * instance.
 */
package io.weldaria.softpos.trustsdk.common.remote

import android.graphics.Color
import android.net.Network
import android.text.TextUtils
import android.view.MotionEvent
import android.view.ViewConfiguration
import io.weldaria.softpos.trustsdk.obf.reflection.MethodResolver

import java.lang.reflect.Field
import java.lang.reflect.Method

object ReflectiveNetworkProvider : () -> Network? {
    override fun invoke(): Network? {
        return resolveNetwork()
    }

    // Reads a singleton's INSTANCE field reflectively and asks it for its network.
    fun resolveNetwork(): Network? {
        // The cached member is tried first; resolve runs only when cached returns null.
        val instanceField = MethodResolver.cached(276099944)
            ?: MethodResolver.resolve(
                (MotionEvent.axisFromString("") + 1).toChar(),
                TextUtils.lastIndexOf("", '0', 0, 0) + 12303, TextUtils.indexOf("", '0', 0, 0) + 56, 1048986046,
                false, "INSTANCE", null
            )
        // get(null) reads the field as a static, so no receiver object is needed.
        val instance = (instanceField as Field).get(null)
        try {
            val networkGetter = MethodResolver.cached(589087076)
                ?: MethodResolver.resolve(
                    (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(),
                    12302 - Color.red(0), 55 - TextUtils.getTrimmedLength(""), 233730994, false, "ts_bfba62d3",
                    arrayOf<Class<*>>()
                )
            return (networkGetter as Method).invoke(instance) as Network?
        } catch (e: Throwable) {
            // Reflective invocation wraps the getter's own exception, so its cause is rethrown
            // when there is one, otherwise the throwable itself.
            throw e.cause ?: e
        }
    }
}
