/*
 * Turns a string into itself or null by passing it through two statically invoked methods fetched
 * from ReflectionCache by id, and keeps it only when the second method confirms the first one's
 * result.
 */
package io.weldaria.softpos.trustsdk.obf.j

import android.os.Process
import android.text.TextUtils
import android.view.ViewConfiguration

import io.weldaria.softpos.trustsdk.obf.reflection.ReflectionCache

import java.lang.reflect.Method

/**
 * Resolves two methods reflectively: the first maps (target, input, methodName)
 * to a value, the second checks that value against the target. Returns the
 * input when the check passes, otherwise null.
 */
class ReflectiveMethodInvoker(
    private val target: Any?,
    private val methodName: String,
) : (String) -> String? {
    /**
     * The first call takes (target, s, methodName) and the second (target, first result). A null
     * first result or a false check returns null; otherwise the original s is returned, not the
     * intermediate value.
     */
    override fun invoke(s: String): String? {
        val target = this.target
        val methodName = this.methodName
        val result = try {
            val method = (ReflectionCache.cachedMethod(-1666282084) ?: ReflectionCache.resolveMethod(
                (TextUtils.getOffsetAfter("", 0) + 30890).toChar(),
                11332 - TextUtils.lastIndexOf("", '0', 0, 0),
                (Process.myPid() shr 22) + 52,
                -1302577334,
                false,
                "",
                arrayOf<Class<*>?>(
                    ReflectionCache.resolveClass(
                        (TextUtils.indexOf("", "", 0, 0) + 30890).toChar(),
                        (ViewConfiguration.getPressedStateDuration() shr 16) + 11333,
                        52 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                    ) as Class<*>?,
                    String::class.java,
                    String::class.java,
                ),
            )) as Method
            // Invoked with a null receiver, so the resolved method must be static.
            method.invoke(null, target, s, methodName)
        } catch (t: Throwable) {
            // Unwraps InvocationTargetException, so the callee's own error reaches the caller.
            throw t.cause ?: t
        }
        if (result == null) {
            return null
        }
        try {
            val method = (ReflectionCache.cachedMethod(752683589) ?: ReflectionCache.resolveMethod(
                (30890 - TextUtils.indexOf("", "", 0, 0)).toChar(),
                11333 - TextUtils.indexOf("", ""),
                Process.getGidForName("") + 53,
                36681875,
                false,
                "",
                arrayOf<Class<*>?>(
                    ReflectionCache.resolveClass(
                        ((ViewConfiguration.getLongPressTimeout() shr 16) + 30890).toChar(),
                        TextUtils.indexOf("", "") + 11333,
                        52 - (ViewConfiguration.getJumpTapTimeout() shr 16),
                    ) as Class<*>?,
                    String::class.java,
                ),
            )) as Method
            // The first result must be a String, since the second method's second parameter is
            // String, and this method must return a Boolean, or the call or the cast throws.
            val ok = method.invoke(null, target, result) as Boolean
            return if (ok) s else null
        } catch (t: Throwable) {
            throw t.cause ?: t
        }
    }
}
