package io.weldaria.softpos.utils

import android.text.TextUtils
import android.view.View
import io.weldaria.softpos.reader.obf.reflection.ReaderMethods
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.jvm.functions.Function1

/**
 * Resolves the suspend method `rs_6bf4e3ec` through [ReaderMethods] and
 * invokes it on [target] with [continuation], rethrowing the cause of a
 * failure when there is one.
 */
fun invokeReflectively(target: Any?, continuation: Continuation<*>?): Any? {
    return try {
        // Tries the cached method first, then resolves it by name and parameter types.
        val m = (ReaderMethods.cachedMethod(-147678268)
            ?: ReaderMethods.lookupMethod(
                (12210 - TextUtils.getOffsetBefore("", 0)).toChar(),
                41 - View.getDefaultSize(0, 0),
                14200 + TextUtils.indexOf("", "", 0),
                -739343647,
                false,
                "rs_6bf4e3ec",
                arrayOf<Class<*>>(
                    String::class.java,
                    String::class.java,
                    Map::class.java,
                    Function1::class.java,
                    Continuation::class.java,
                ),
            )) as Method
        // The four leading arguments are passed as null; the result, including a suspension
        // marker, is returned unchanged.
        m.invoke(target, null, null, null, null, continuation)
    } catch (t: Throwable) {
        // Reflection wraps thrown errors, so the cause is rethrown; without one the original is
        // rethrown.
        throw (t.cause ?: t)
    }
}
